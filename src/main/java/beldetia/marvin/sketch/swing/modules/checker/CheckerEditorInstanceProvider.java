package beldetia.marvin.sketch.swing.modules.checker;

import beldetia.checkers.StructureChecker;
import beldetia.marvin.sketch.swing.checker.editor.CheckerEditor;
import beldetia.marvin.sketch.swing.modules.checker.editors.DefaultCheckerEditor;

import java.lang.reflect.Constructor;
import java.lang.reflect.InvocationTargetException;
import java.util.HashMap;
import java.util.Map;

/**
 * Provides editor instances for {@link StructureChecker} items.
 * Stores editor instances in cache to be reused.
 */
public class CheckerEditorInstanceProvider {
	
	/**
	 * The cache is keyed by the checker's class name, not by the checker instance, so all checkers
	 * of one class share one editor. It is a plain HashMap, so callers are expected to stay on one
	 * thread.
	 */
	protected static final Map<String, CheckerEditor> EDITOR_CACHE = new HashMap<String, CheckerEditor>();
	
	/**
	 * Returns an editor for the specified {@link StructureChecker}.
	 * <code>null</code> value is returned if,
	 * <ul>
	 * <li>there is no editor associated with the specified {@link StructureChecker}, or</li>
	 * <li>the editor class name is missing from the {@link StructureCheckerDescriptor}
	 * (does not indicate the lack of editor though), or</li>
	 * <li>the editor class was not found, or</li>
	 * <li>the class argument represents a primitive type, an interface, an array class, a void, or
	 * no default constructor is specified, or</li>
	 * <li>the instantiation threw an exception (normal behaviour).</li>
	 * </ul>
	 * 
	 * @param checker Defines the editor class.
	 * @return An editor for the specified {@link StructureChecker}.
	 *         <code>null</code> value is returned in the case of any problems with the editor class.
	 */
	public static CheckerEditor getEditor(StructureChecker checker) {
		// A null or empty editor class name yields null without touching the cache.
		if (
				checker.getDescriptor().getEditorClassName() != null &&
				!"".equals(checker.getDescriptor().getEditorClassName())
		) {
			// The lookup uses the checker class name, so a later checker of the same class whose
			// descriptor names a different editor still gets the editor cached first.
			CheckerEditor editor = EDITOR_CACHE.get(checker.getClass().getName());
			if (editor == null) {
				// Failed creations are not cached, so a bad editor class is retried through
				// reflection on every call.
				editor = createAndCacheEditor(checker.getClass().getName(), 
						checker.getDescriptor().getEditorClassName());
			} 
			return editor;
		}
		else {
			return null;
		}		
	}
	
	/**
	 * Returns the default editor.
	 * @return The default editor.
	 */
	public static CheckerEditor getDefaultEditor() {
		// The default editor is cached under the StructureChecker class name, so a concrete
		// checker class with that exact name would share this entry.
		CheckerEditor editor = EDITOR_CACHE.get(StructureChecker.class.getName());
		if (editor == null) {
			editor = createAndCacheEditor(
					StructureChecker.class.getName(), DefaultCheckerEditor.class.getName());
		} 
		return editor;
	}
	
	protected static CheckerEditor createAndCacheEditor(
			String checkerClassName, String editorClassName
	) {
		try {
			Class<?> editorClass = Class.forName(editorClassName);
			// Only a public no-argument constructor qualifies; any other constructor ends in
			// NoSuchMethodException and a null result.
			Constructor<?> constructor = editorClass.getConstructor();
			Object editor = constructor.newInstance();
			// A class that loads and instantiates but is not a CheckerEditor yields null and is
			// not cached.
			if (!(editor instanceof CheckerEditor)) {
				return null;
			}
			
			EDITOR_CACHE.put(checkerClassName, (CheckerEditor) editor);
			return (CheckerEditor) editor;
		} 
		catch (ClassNotFoundException e) {
			// Every failure is reported to stderr and becomes null; callers must handle a null
			// editor.
			System.err.println("Class not found: " + editorClassName);
			return null;
		}
		catch (SecurityException e) {
			e.printStackTrace();
			return null;
		} 
		catch (NoSuchMethodException e) {
			e.printStackTrace();
			return null;
		} 
		catch (IllegalArgumentException e) {
			e.printStackTrace();
			return null;
		} 
		catch (InstantiationException e) {
			e.printStackTrace();
			return null;
		} 
		catch (IllegalAccessException e) {
			e.printStackTrace();
			return null;
		} 
		catch (InvocationTargetException e) {
			e.printStackTrace();
			return null;
		}		
	}
}
