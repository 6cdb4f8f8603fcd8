/*
 * Callback for alert dialog button actions, identified by a type string.
 */
package it.brimeto.brimeto;

public interface CustomAlertDelegate
{
    void customAlertAction(String type);
}
