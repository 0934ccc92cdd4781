package com.alibaba.util;

/**
 * Marker: classes implementing it are kept by name, since they are loaded by reflection.
 */
public interface IKeepClassForProguard {
}
