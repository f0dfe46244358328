package com.caltavel;

public class CanvasView {
}
