// Stand-in for the data binding runtime: sets the content view and returns the binding class of that layout.
package android.databinding;

import android.app.Activity;

public class DataBindingUtil {

    @SuppressWarnings("unchecked")
    public static <T> T setContentView(Activity activity, int layoutId) {
        activity.setContentView(layoutId);
        StringBuilder className = new StringBuilder(activity.getPackageName() + ".databinding.");
        for (String part : activity.getResources().getResourceEntryName(layoutId).split("_")) {
            className.append(Character.toUpperCase(part.charAt(0))).append(part.substring(1));
        }
        className.append("Binding");
        try {
            // Binds the content frame itself, unlike the library, which binds the views added
            // under it.
            return (T) Class.forName(className.toString()).getConstructor(android.view.View.class)
                    .newInstance(activity.findViewById(android.R.id.content));
        } catch (ReflectiveOperationException e) {
            throw new IllegalStateException("No binding class " + className, e);
        }
    }
}
