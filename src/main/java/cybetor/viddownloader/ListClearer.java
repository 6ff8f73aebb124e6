/*
 * Constructing an instance empties the application's shared packageNames list; onReset does
 * nothing.
 */
package cybetor.viddownloader;

public class ListClearer {
    public ListClearer(){
        MyApplication.getInstance().packageNames.clear();
    }
    public void onReset(){

    }

}
