package com.alibaba.mobileim.gingko.model.message.template;

import java.io.Serializable;

/**
 * Parsed content of a template message; each template id has its own subclass. The subclasses are
 * built from the template's "data" object (TemplateMessage.getTmp()).
 */
public abstract class BaseTemplateMsg implements Serializable {
}
