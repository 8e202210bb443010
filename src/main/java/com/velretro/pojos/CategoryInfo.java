/*
 * Pairs a numeric id with a category label. getCategoriesList rebuilds the fixed five-entry table
 * on each call, and getCategoryById scans it to turn a stored id back into its label.
 */
package com.velretro.pojos;

import java.util.ArrayList;
import java.util.List;

public class CategoryInfo {
	
	public Integer Id;
	public String CategoryName; 
	
	public CategoryInfo(int Id, String CategoryName)
	{
		this.Id = Id;
		this.CategoryName = CategoryName;
	}
	
	public CategoryInfo()
	{
		
	}
	
	public String getCategoryName() {
		return CategoryName;
	}

	/**
	 * @param value the categoryName to set
	 */
	public void setCategoryName(String value) {
		CategoryName = value;
	}

	/**
	 * @return the id
	 */
	public Integer getId() {
		return Id;
	}

	/**
	 * @param value the id to set
	 */
	public void setId(Integer value) {
		Id = value;
	}
	
	public static List<CategoryInfo> getCategoriesList()
	{
		 List<CategoryInfo> lstCategories  = new ArrayList<CategoryInfo>();
		 lstCategories.add(new CategoryInfo(0, "All"));
		 lstCategories.add(new CategoryInfo(1, "Foot"));
		 lstCategories.add(new CategoryInfo(2, "Bike"));
		 lstCategories.add(new CategoryInfo(3, "Ski"));
		 lstCategories.add(new CategoryInfo(4, "Car"));
		 
		 return lstCategories;
	}
	
	public static String getCategoryById( int _id )
	{
		List<CategoryInfo> lstCategorys = getCategoriesList();
		for (CategoryInfo o  : lstCategorys) {
			// The Integer from getId is unboxed here, so ids compare by value. An id outside 0 to
			// 4 ends the loop and returns null.
			if(o.getId() == _id) return o.getCategoryName();
		}
		return null;
	}
}
