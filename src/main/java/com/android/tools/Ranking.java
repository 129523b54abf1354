/*
 * One ranking list with its key, display name and books. getBooks returns the list field itself.
 * RankTabFragment passes lists of these to its adapter as groups.
 */
package com.android.tools;

import java.io.Serializable;
import java.util.List;

public class Ranking implements Serializable {

    /**
     * 榜单id
     */
    private String ranking_key;

    /**
     * 榜单名称
     */
    private String ranking_name;

    /**
     * 小说集合
     */
    private List<Book> books;

    public String getRankingKey() { return ranking_key; }

    public List<Book> getBooks() { return books; }

    public String getRankingName() { return ranking_name; }
}
