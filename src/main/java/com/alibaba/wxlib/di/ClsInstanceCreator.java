/*
 * Loads a class by name and calls its no-argument constructor by reflection, private ones
 * included; failures thrown as exceptions, such as an unknown name or a missing constructor, yield
 * null.
 */
package com.alibaba.wxlib.di;

import java.lang.reflect.Constructor;

public class ClsInstanceCreator {

    /**
     * The cast is unchecked, so a wrong T fails only where the caller uses the result.
     */
    protected static <T> T createInstance(String clsName) {
        return (T) getInstance(clsName);
    }


    private static Object getInstance(String clsName) {
        Object obj = null;
        try {
            Constructor ctor = getclass(clsName).getDeclaredConstructor(); //创建构造函数对象
            ctor.setAccessible(true);
            obj = ctor.newInstance();         //生成指定类的一个实例
        } catch (Exception e) {

        }
        return obj;
    }

    private static Class getclass(String clsName) {
        Class cls = null;
        try {
            cls = Class.forName(clsName);
        } catch (ClassNotFoundException e) {

        }
        return cls;
    }

}
