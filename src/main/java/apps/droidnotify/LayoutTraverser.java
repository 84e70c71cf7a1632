package apps.droidnotify;

import android.view.View;
import android.view.ViewGroup;

/**
 * Walks a view tree and hands every view in it to a Processor.
 */
public class LayoutTraverser {

	/**
	 * Set once at build; every view of each walk goes to it.
	 */
	private Processor _processor = null;

	public interface Processor {
		void process(View view);
	}

	private LayoutTraverser(Processor processor) {
		_processor = processor;
	}

	public static LayoutTraverser build(Processor processor) {
		return new LayoutTraverser(processor);
	}

	/**
	 * Processes every descendant of root, child ViewGroups included, depth first. Exceptions from
	 * the processor reach the caller, which handles them around the whole walk.
	 */
	public void traverse(ViewGroup root) {
		int childCount = root.getChildCount();
		for (int i = 0; i < childCount; i++) {
			View child = root.getChildAt(i);
			// A ViewGroup reaches the processor before its own children. The root itself is never
			// passed, only what lies under it.
			_processor.process(child);
			if (child instanceof ViewGroup) {
				traverse((ViewGroup) child);
			}
		}
	}
}
