package com.caltavel;

public class ScaleAnimatedCanvasLoader {
}
