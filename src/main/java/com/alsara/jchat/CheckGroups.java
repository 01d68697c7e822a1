/*
 * Command-line entry point that runs GroupChecker.checkAllGroups once and then exits.
 */
package com.alsara.jchat;

import unnamed.GroupChecker;

public class CheckGroups
{
    
    public static void main(String[] args)
    {
        GroupChecker.checkAllGroups();      
    }
    
}
