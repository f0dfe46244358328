package com.caltavel.controllers;

public class DocumentController {
}
