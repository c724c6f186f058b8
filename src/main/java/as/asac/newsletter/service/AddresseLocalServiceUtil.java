package as.asac.newsletter.service;

import com.liferay.asset.kernel.model.AssetCategory;
import com.liferay.asset.kernel.service.AssetCategoryLocalServiceUtil;
import com.liferay.portal.kernel.dao.orm.Order;
import com.liferay.portal.kernel.dao.orm.QueryUtil;
import com.liferay.portal.kernel.util.ListUtil;
import com.liferay.portal.kernel.util.OrderByComparator;
import com.liferay.portal.kernel.util.StringUtil;

import java.util.List;

/**
 * Addresses and the lists they belong to: a list is an asset category of the site's vocabulary
 * for Addresse.
 */
public class AddresseLocalServiceUtil {

	/**
	 * The vocabulary's categories in the site whose name contains the keywords, ignoring case,
	 * sorted by the comparator (the order holds the same column) and paged.
	 */
	public static List<AssetCategory> searchCategories(
		long vocabularyId, String keywords, long groupId, int start, int end,
		OrderByComparator<AssetCategory> orderByComparator, Order order) {

		return ListUtil.subList(
			_searchCategories(
				vocabularyId, keywords, groupId, orderByComparator),
			start, end);
	}

	public static int searchCategoriesCount(
		long vocabularyId, String keywords, long groupId) {

		return _searchCategories(vocabularyId, keywords, groupId, null).size();
	}

	private static List<AssetCategory> _searchCategories(
		long vocabularyId, String keywords, long groupId,
		OrderByComparator<AssetCategory> orderByComparator) {

		String lowerCaseKeywords = StringUtil.toLowerCase(keywords);

		return ListUtil.filter(
			AssetCategoryLocalServiceUtil.getVocabularyCategories(
				vocabularyId, QueryUtil.ALL_POS, QueryUtil.ALL_POS,
				orderByComparator),
			assetCategory ->
				(assetCategory.getGroupId() == groupId) &&
				StringUtil.toLowerCase(
					assetCategory.getName()
				).contains(
					lowerCaseKeywords
				));
	}

}
