package com.alibaba.wxlib.di;

/**
 * Marker for an object that a host module supplies by class name (see DIEnum); callers test it
 * for the provider interfaces they need.
 */
public interface BaseDependency {
}
