package com.caltavel.controllers;

public class RemarkController {
}
