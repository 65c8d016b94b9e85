// Stand-in for the RecyclerView fast-scroll library (not served by any registry): adapters name the section shown in the bubble.
package com.futuremind.recyclerviewfastscroll;

public interface SectionTitleProvider {
    String getSectionTitle(int position);
}
