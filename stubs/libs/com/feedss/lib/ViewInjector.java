// Stand-in for the maker's own library com.feedss.lib (not served): binds @ViewId fields to views.
package com.feedss.lib;

import android.app.Activity;
import android.view.View;

import com.feedss.lib.view.annotation.ViewId;

import java.lang.reflect.Field;

public class ViewInjector {

    public static void inject(Activity activity) {
        inject(activity, activity.getWindow().getDecorView());
    }

    /** Sets each @ViewId field of the target's class and superclasses to root.findViewById (null when absent). */
    public static void inject(Object target, View root) {
        for (Class<?> c = target.getClass(); c != null && c != Object.class; c = c.getSuperclass()) {
            for (Field field : c.getDeclaredFields()) {
                ViewId viewId = field.getAnnotation(ViewId.class);
                if (viewId == null) {
                    continue;
                }
                int id = viewId.id() != 0 ? viewId.id() : viewId.value();
                try {
                    field.setAccessible(true);
                    field.set(target, root.findViewById(id));
                } catch (IllegalAccessException e) {
                    throw new IllegalStateException(e);
                }
            }
        }
    }
}
