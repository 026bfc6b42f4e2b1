package co.taltevio.laser.custom;

// Declared as a nested class of EventBusClasses.
