/*
 * Orders, equates and hashes Path objects by reading their path and selected fields directly. Path
 * text is compared first, case-insensitively unless both sides are case sensitive. Selection only
 * breaks ties.
 */
package com.renrilin.io.path;

public class PathComparator {
    public static int compare(Path pathOne, Path pathTwo) {
        //Path Compare
        boolean isCaseSensitiveComparison = pathOne.isCaseSensitive() && pathTwo.isCaseSensitive();
        int pathComparison;
        // Both paths must report case sensitivity for an exact comparison; one insensitive side
        // makes "/A/" and "/a/" compare as 0.
        if (isCaseSensitiveComparison) {
            pathComparison = pathOne.path.compareTo(pathTwo.path);
        } else {
            pathComparison = pathOne.path.compareToIgnoreCase(pathTwo.path);
        }
        if (pathComparison != 0) {
            return pathComparison;
        }

        //Selection Compare
        int selectedComparison = 0;
        // On equal path text, a selected path sorts first: selected "/a/" against unselected "/a/"
        // gives -1, and the reverse order gives 1.
        if(pathOne.selected == pathTwo.selected){
            selectedComparison = 0;
        } else {
            if (pathOne.selected) {
                selectedComparison = -1;
            } else {
                selectedComparison = 1;
            }
        }
        return selectedComparison;
    }

    public static boolean compareEquality(Path pathOne, Path pathTwo) {
        // Paths that differ in case sensitivity are never equal, even when compare would return 0.
        if(pathOne.isCaseSensitive() != pathTwo.isCaseSensitive()){
            return false;
        }
        int compare = compare(pathOne, pathTwo);
        return compare == 0 ? true : false;
    }

    public static int getHashCode(Path path) {
        int result;
        // Insensitive paths hash their lower-cased text, so "/A/" and "/a/" with the same
        // selection get the same hash, as equality requires.
        if(path.isCaseSensitive()) {
            result = path.path.hashCode();
            result = 31 * result + 1;
        } else {
            result = path.path.toLowerCase().hashCode();
        }
        result = 31 * result + (path.selected ? 1 : 0);
        return result;
    }
}
