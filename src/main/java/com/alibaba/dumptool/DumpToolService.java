/*
 * Android service that answers dumpsys requests by routing them to command objects registered with
 * DumpCenter2 when the service is created. dump() takes the first argument as a command name and
 * finds the object that registered a method of that name. It then calls that method reflectively
 * with all the arguments and the output writer.
 */
package com.alibaba.dumptool;

import android.app.Service;
import android.content.Intent;
import android.os.IBinder;

import com.alibaba.dumptool.center.DumpCenter2;

import java.io.FileDescriptor;
import java.io.PrintWriter;
import java.lang.reflect.Method;

import unnamed.AppInfoDumpCmd;
import unnamed.DumpCmdInterface;
import unnamed.DumpContextHolder;
import unnamed.ResourceDumpCmd;

public class DumpToolService extends Service {
    @Override
    public IBinder onBind(Intent intent) {
        throw new UnsupportedOperationException("Not yet implemented");
    }


    @Override
    public void onCreate() {
        super.onCreate();

        // 初始化上下文
        DumpContextHolder.context = getApplicationContext();
        // 注册各使用者的命令处理器
        DumpCenter2.INSTANCE.register(AppInfoDumpCmd.getInstance(this.getApplication()));
        // DumpCenter2 skips an instance it already holds, but register throws if two objects
        // declare the same command name.
        DumpCenter2.INSTANCE.register(ResourceDumpCmd.getInstance(this.getApplication()));
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // START_STICKY asks the system to recreate the service if it is killed.
        return Service.START_STICKY;
    }

    @Override
    protected void dump(FileDescriptor fd, PrintWriter writer, String[] args) {
        if (args.length == 0) {
            return;
        }

        String cmd = args[0];
        DumpCmdInterface dumpCmd = (DumpCmdInterface) DumpCenter2.INSTANCE.getCommands().get(cmd);
        if (dumpCmd == null) {
            writer.println("包含dump命令("+ cmd + ")的DumpCmdInterface实例还未添加到DumpCenter, 或者是cmd命令有误!");
        }else {
            try {
                // The target must be declared on the instance's own class with parameters
                // (String[], PrintWriter); the full args array, command name included, is passed
                // on.
                Method dumpMethod = dumpCmd.getClass().getDeclaredMethod(cmd, String[].class, PrintWriter.class);
                dumpMethod.setAccessible(true);
                dumpMethod.invoke(dumpCmd, args, writer);
            } catch (Exception e) {
                // Catches every exception from lookup or invocation, including ones the command
                // method throws itself, and prints this same message.
                writer.println("找不到方法名为:" + cmd + "的dump方法!");
            }
        }
    }
}
