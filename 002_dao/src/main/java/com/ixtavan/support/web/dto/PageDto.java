package com.ixtavan.support.web.dto;

import lombok.AllArgsConstructor;
import lombok.Data;
import lombok.NoArgsConstructor;

/**
 * One page of a query: pageNo counts from 1, count is the number of matching rows.
 */
@Data
public class PageDto {
    public static final int DEFAULT_PAGE_SIZE = 10;

    private int pageNo = 1;
    private int pageSize = DEFAULT_PAGE_SIZE;
    private int count;
    private Sort sort;

    /**
     * Run after the count is set: a page size below 1 becomes the default, and the page number is
     * kept between 1 and the last page.
     */
    public void validate() {
        if (pageSize <= 0) {
            pageSize = DEFAULT_PAGE_SIZE;
        }
        int pages = Math.max(1, (count + pageSize - 1) / pageSize);
        pageNo = Math.min(Math.max(pageNo, 1), pages);
    }

    /**
     * 0-based offset of the page's first row.
     */
    public int firstNum() {
        return (pageNo - 1) * pageSize;
    }

    /**
     * Sort by a bean field; order "desc" sorts descending, anything else ascending.
     */
    @Data
    @NoArgsConstructor
    @AllArgsConstructor(staticName = "of")
    public static class Sort {
        private String field;
        private String order;
    }
}
