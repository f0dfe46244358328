package com.caltavel.controllers;

public class TaskController {
}
