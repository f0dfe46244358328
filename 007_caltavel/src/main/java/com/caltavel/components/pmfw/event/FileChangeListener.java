package com.caltavel.components.pmfw.event;

public interface FileChangeListener {
}
