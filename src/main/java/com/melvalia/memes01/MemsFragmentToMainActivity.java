/*
 * Callback the hosting activity implements to learn of new favourites.
 */
package com.melvalia.memes01;

public interface MemsFragmentToMainActivity {
     void notifyAddedToFebourite();
}
