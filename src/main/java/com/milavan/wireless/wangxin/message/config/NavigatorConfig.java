/*
 * Serializable holder for four public strings describing a navigation entry, all null until set.
 */
package com.milavan.wireless.wangxin.message.config;

import java.io.Serializable;

public class NavigatorConfig implements Serializable{
    public String desc;//标签显示
    public String type;//类型
    public String navUrl;//跳转链接
    public String buttonText;//按钮文案
}
