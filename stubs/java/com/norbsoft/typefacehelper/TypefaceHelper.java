// Stand-in for the typeface helper library (not served by a registry): sets every TextView of a
// view tree to the collection's typeface for the style it has.
package com.norbsoft.typefacehelper;

import android.app.Activity;
import android.graphics.Typeface;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

public class TypefaceHelper {
    private static TypefaceCollection collection;

    public static void init(TypefaceCollection typefaceCollection) {
        collection = typefaceCollection;
    }

    public static void typeface(Activity activity) {
        typeface(activity.getWindow().getDecorView());
    }

    public static <V extends View> V typeface(V view) {
        if (collection == null) {
            throw new IllegalStateException("TypefaceHelper.init was not called");
        }
        if (view instanceof TextView) {
            TextView textView = (TextView) view;
            Typeface current = textView.getTypeface();
            textView.setTypeface(collection.getTypeface(current == null ? Typeface.NORMAL : current.getStyle()));
        }
        if (view instanceof ViewGroup) {
            ViewGroup group = (ViewGroup) view;
            for (int i = 0; i < group.getChildCount(); i++) {
                typeface(group.getChildAt(i));
            }
        }
        return view;
    }
}
