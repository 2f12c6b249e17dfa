/*
 * Plain RecyclerView view holder that only wraps the given view.
 */
package com.dorroren.player

import android.view.View

import androidx.recyclerview.widget.RecyclerView

class CountryViewHolder(v: View) : RecyclerView.ViewHolder(v)
