package com.caltavel.components.template;

public interface TemplateEventListener {
}
