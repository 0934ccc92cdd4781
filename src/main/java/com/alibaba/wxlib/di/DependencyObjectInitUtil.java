/*
 * Builds the dependency a DIEnum names through the inherited createInstance, and keeps the result
 * only when it implements BaseDependency.
 */
package com.alibaba.wxlib.di;

public class DependencyObjectInitUtil extends ClsInstanceCreator {

    /**
     * Null when the named class is absent, cannot be built, or is not a BaseDependency.
     */
    public static BaseDependency initDependency(DIEnum dependency) {
        Object obj = createInstance(dependency.getClsName());
        return obj instanceof BaseDependency ? (BaseDependency) obj : null;
    }
}
