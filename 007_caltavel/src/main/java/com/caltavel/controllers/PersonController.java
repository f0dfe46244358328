package com.caltavel.controllers;

public class PersonController {
}
