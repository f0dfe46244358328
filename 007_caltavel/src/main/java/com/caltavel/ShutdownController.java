package com.caltavel;

public interface ShutdownController {
}
