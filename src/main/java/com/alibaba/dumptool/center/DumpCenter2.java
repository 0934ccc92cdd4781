/*
 * Process-wide registry, a single-element enum, mapping command names to the objects that handle
 * them. register() scans each new instance once for methods marked @DumpCommand and records each
 * method's name against that instance. getCommands() hands out the live map, not a copy, which
 * DumpToolService.dump() reads.
 */
package com.alibaba.dumptool.center;

import com.alibaba.dumptool.annotation.DumpCommand;

import java.lang.reflect.Method;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

import unnamed.DumpCmdInterface;

public enum DumpCenter2 {
    INSTANCE;

    private boolean initialized = false;
    /**
     * Membership follows equals/hashCode, so an object already present is not scanned again.
     */
    private final Set<DumpCmdInterface> registeredInstances = new HashSet<>();
    private final Map commandMap = new HashMap<String, DumpCmdInterface>();


    public Map getCommands() {
        return commandMap;
    }

    private void scanAnnotatedMethods(DumpCmdInterface cmdInstance) {
        Method[] methods = cmdInstance.getClass().getDeclaredMethods();
        if (methods == null || methods.length <= 0) {
            return;
        }

        for (int i = 0; i < methods.length; i++) {
            Method method = methods[i];
            method.setAccessible(true);
            DumpCommand annotation = method.getAnnotation(DumpCommand.class);
            if (annotation != null) {
                // Names must be unique across every registered instance; two methods of one name
                // in the same class also throw here.
                if (this.commandMap.containsKey(method.getName())) {
                    throw new RuntimeException("存在了同名的命令，请重新命名你的命令方法!");
                }
                this.commandMap.put(method.getName(), cmdInstance);
            }
        }
    }


    public void register(DumpCmdInterface cmdInstance) {
        if (registeredInstances.add(cmdInstance)) {
            scanAnnotatedMethods(cmdInstance);
        }
    }
}
