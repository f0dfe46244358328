package com.caltavel.components.template;

public class XMLTemplateGroup {
}
