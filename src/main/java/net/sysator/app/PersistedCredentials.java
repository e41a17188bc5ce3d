/*
 * Plain holder of a username and password, with valid telling whether any were found.
 */
package net.sysator.app;

/**
 * Credentials as SysatorQtActivity.getCredentials hands them to the native side, which reads the
 * fields directly.
 */
public class PersistedCredentials
{
    public boolean valid;
    public String username;
    public String password;
}
