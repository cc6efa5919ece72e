package com.example.aar;

/** Greets by name; the example library's only class. */
public class Greeter {
    /** @return a greeting for {@code name} */
    public String greet(String name) {
        return "Hello, " + name;
    }
}
