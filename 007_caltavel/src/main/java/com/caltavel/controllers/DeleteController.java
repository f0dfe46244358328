package com.caltavel.controllers;

public class DeleteController {
}
