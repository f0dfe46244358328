package com.caltavel.components.pmfw.event;

public class FileChangeEvent {
}
