/*
 * Callback that receives the index of a clicked item.
 */
package com.lorlevik.vuforia.dpuc.atoms.procedureAtom;

interface OnItemClickListener {

    void onItemClick(int index);

}
