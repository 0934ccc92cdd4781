/*
 * Names host-module classes that DependencyObjectInitUtil instantiates from the stored class name.
 */
package com.alibaba.wxlib.di;

/**
 * Dependencies looked up by class name; DependencyObjectInitUtil gives null when the class is not
 * in the build.
 */
public enum DIEnum {
    QIANNIU_DI("com.alibaba.mobileim.qianniu.QianniuDependency");

    private final String clsName;

    DIEnum(String clsName) {
        this.clsName = clsName;
    }

    public String getClsName() {
        return clsName;
    }
}
