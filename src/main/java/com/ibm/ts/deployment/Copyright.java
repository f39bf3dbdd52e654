package com.ibm.ts.deployment;

/**
 * Copyright notices
 */
public class Copyright
{
    public static final String COPYRIGHT =
      "Licensed Materials - Property of Acme Systems\n" + //$NON-NLS-1$
      "5724-O98\n" +  //$NON-NLS-1$
      "(c) Copyright Acme Systems 2011 All Rights Reserved.\n" + //$NON-NLS-1$
      "US Government Users Restricted Rights - Use, duplication or\n" + //$NON-NLS-1$
      "disclosure restricted by GSA ADP Schedule Contract with\n" + //$NON-NLS-1$
      "Acme Systems."; //$NON-NLS-1$
        
    /**
     * The private constructor keeps callers from creating instances; only the static field is
     * meant to be used.
     */
    private Copyright()
    {
    }
}
