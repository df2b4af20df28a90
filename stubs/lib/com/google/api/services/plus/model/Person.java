// Stand-in for the Google+ API's Person model (part of the Google sign-in service these machines
// lack): Login_google only keeps the object.
package com.google.api.services.plus.model;

/**
 * Has no fields, unlike the library's Person.
 */
public class Person {
}
