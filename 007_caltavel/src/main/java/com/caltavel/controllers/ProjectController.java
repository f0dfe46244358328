package com.caltavel.controllers;

public class ProjectController {
}
