package com.renrilin.io.path;

/**
 * Replaces PathSet variables using a fixed user home.
 */
public class PathSetVariablesService {
	
    /**
     * May be null or empty; then home-dependent variables cannot expand and their paths are
     * dropped on every call.
     */
    private final String userHome;
    
    public PathSetVariablesService(String userHome) {
    	this.userHome = userHome;
    }
    
    /**
	 * Replaces all variables in <tt>pathSet</tt> using the userHome used when creating this service.
	 * 
	 * @param pathSet Path set that is updated in place.
	 * @return If any variables were found; false if there were none.
	 */    
    public boolean replaceVariables(PathSet pathSet) {
        return PathSetVariables.replaceVariables(pathSet, userHome);
    }
}
