/*
 * Callback the host activity implements to learn about deleted favourites.
 */
package com.melvalia.memes01;

public interface FavouriteFragmentToMainActivity {
    void updateDeleted();
}
