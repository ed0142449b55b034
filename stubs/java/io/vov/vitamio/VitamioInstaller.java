/*
 * Stand-in for Vitamio's VitamioInstaller, which no registry serves. LibChecker only constructs
 * it; the libraries themselves are extracted and counted by InitLibs and LibChecker.
 */
package io.vov.vitamio;

import android.content.Context;

public class VitamioInstaller
{
    public VitamioInstaller(Context ctx)
    {
    }
}
