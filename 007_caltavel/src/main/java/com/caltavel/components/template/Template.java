package com.caltavel.components.template;

public class Template {
}
