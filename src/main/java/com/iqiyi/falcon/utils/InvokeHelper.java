package com.iqiyi.falcon.utils;

import android.os.Build;

import java.lang.reflect.Field;
import java.lang.reflect.Method;

/**
 * 反射工具类
 *
 */
public class InvokeHelper {

    /**
     * 反射执行一个静态类的某个方法，通常是单例或 getInstance 方法
     *
     * @param className 类名
     * @param methodName 方法名
     * @return 反射执行返回的结果
     */
    public static Object invoke(String className, String methodName) {
        // Any failure, including a missing class or method, returns null, the same value as a
        // method that returns null.
        try {
            Class<?> clazz = Class.forName(className);
            Method method = clazz.getMethod(methodName);
            return method.invoke(null);
        } catch (Throwable t) {
        }
        return null;
    }

    /**
     * 反射执行某类的某个方法。
     * 如果已知目标方法所在的类对象，可以用这个
     *
     * @param clazz 反射方法所在的类
     * @param methodName 方法名
     * @param argtype 参数类型
     * @param args 参数
     * @return 反射执行返回的结果
     */
    public static Object invoke(Class<?> clazz, String methodName, Class<?>[] argtype, Object ... args) {
        try {
            // getMethod finds only public methods, including inherited ones.
            Method method = clazz.getMethod(methodName, argtype);
            method.setAccessible(true);
            Object res = method.invoke(null, (Object[]) args);
            return res;
        } catch (Throwable t) {
            t.printStackTrace();
        }
        return null;
    }

    /**
     * 反射执行实例的某个方法。
     * 因为没有传递 argTyp 所以需要事先知道反射执行的方法不会重载，否则可能执行的方法与原意不一致。
     * 同时实际反射执行的方法的 ArgType 必须为空参
     *
     * @param instance 实例对象
     * @param methodName 方法名
     * @return 反射执行返回的结果
     */
    public static Object invoke(Object instance, String methodName) {
        // Null argument types select the no-argument overload.
        return invoke(instance, methodName, (Class [])null);
    }

    /**
     * 反射获取某类的静态变量
     *
     * @param clazz 反射变量所在的类 Field 所在的类
     * @param fieldName 属性名
     * @return 静态变量。如果执行失败返回 null。
     *         注意，如果获取到的属性是 null 会因与执行失败相同，但通常不会出现。
     */
    public static Object getStaticField(Class clazz, String fieldName) {
        try {
            Field field = clazz.getField(fieldName);
            return field.get(null);
        } catch (Throwable t) {
        }
        return null;
    }


    /**
     * 反射执行实例的某个方法
     *
     * @param instance 实例
     * @param methodName 方法名
     * @param argType 参数类型
     * @param args 参数
     * @return 反射执行返回的结果
     */
    public static Object invoke(Object instance, String methodName, Class<?>[] argType, Object ... args) {
        if (instance == null) return null;
        Class<?> clazz = instance.getClass();
        try {
            // Above SDK 10 only public methods, including inherited ones, are found; at 10 and
            // below only methods declared on the runtime class itself are found.
            Method medhod = (Build.VERSION.SDK_INT > 10)
                    ? clazz.getMethod(methodName, argType)
                    : clazz.getDeclaredMethod(methodName, argType);
            medhod.setAccessible(true);
            // An empty varargs array is passed as null, which reflection accepts for no-argument
            // methods.
            return medhod.invoke(instance, args.length == 0 ? null : args);
        } catch (Throwable t) {
        }
        return null;
    }

    /**
     * 获取当前 obj 自身和父类的包含这个名称的方法
     * 便于反射执行的时候可以选择方法
     *
     * @param obj 当前实例
     * @param methodName 反射的方法名
     * @param parameterTypes 反射的参数
     * @return 反射的方法
     */
    public static Method getMethod(Object obj, String methodName, Class<?> ... parameterTypes) {
        // Walks up from the runtime class and returns the first declared match, so a subclass
        // method hides one in its parents; methods declared on Object are never returned.
        Class<?> clazz = obj.getClass();
        while (clazz != Object.class) {
            if (clazz == null) {
                return null;
            }
            try {
                return clazz.getDeclaredMethod(methodName, parameterTypes);
            } catch (Exception e) {
                clazz = clazz.getSuperclass();
            }
        }
        return null;
    }
}
