/*
 * Declares an empty public class with no fields or methods.
 */
package org.alvalix.velvalin.messaging;

public class Client
{
}
