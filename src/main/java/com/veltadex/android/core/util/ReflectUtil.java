/*
 * Reads and writes fields and looks up methods by reflection, turning off access checks so private
 * members work. Lookups see only members declared directly on the class used, not inherited ones;
 * failures are printed and give null or leave the field unchanged.
 */
package com.veltadex.android.core.util;

import java.lang.reflect.Field;
import java.lang.reflect.Method;

public class ReflectUtil {

    public static void setFieldValue(Class<?> clz, Object instance, String fName, Object value) {
        // clz and instance cannot both be null: getClass runs before the try and throws
        // NullPointerException. Pass clz for a field declared in a superclass or for a static
        // field.
        Class clazz = clz == null ? instance.getClass() : clz;
        try {
            Field f = clazz.getDeclaredField(fName);
            f.setAccessible(true);
            f.set(instance, value);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    public static Object getFieldValue(Class<?> clz, Object instance, String fName) {
        Object fVal = null;
        // A null instance returns null without any lookup, even for a static field.
        if (instance != null) {
            Class clazz = clz == null ? instance.getClass() : clz;
            try {
                Field f = clazz.getDeclaredField(fName);
                f.setAccessible(true);
                // A null result can mean a failed lookup or a field that holds null.
                fVal = f.get(instance);
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
        return fVal;
    }

    public static Method findDeclaredMethod(Class<?> clazz,
                                            String methodName,
                                            Class<?>... parameterTypes) {
        Method method = null;
        try {
            // Only NoSuchMethodException is caught; other reflection exceptions such as
            // SecurityException reach the caller.
            method = clazz.getDeclaredMethod(methodName, parameterTypes);
            method.setAccessible(true);
        } catch (NoSuchMethodException e) {
            e.printStackTrace();
        }
        return method;
    }

    public static Method findDeclaredMethodOn(Object object,
                                            String methodName,
                                            Class<?>... parameterTypes) {
        Method method = null;
        try {
            // Uses the object's runtime class, so a method declared only in a superclass is not
            // found; a null object throws NullPointerException.
            method = object.getClass().getDeclaredMethod(methodName, parameterTypes);
            method.setAccessible(true);
        } catch (NoSuchMethodException e) {
            e.printStackTrace();
        }
        return method;
    }

}
