/**
 * Stand-in for the portal's asset vocabulary and category services: vocabularies with their
 * settings, and categories of a vocabulary, kept in memory.
 */
package as.asac.newsletter.standin;

import com.liferay.asset.kernel.exception.NoSuchCategoryException;
import com.liferay.asset.kernel.model.AssetCategory;
import com.liferay.asset.kernel.model.AssetVocabulary;
import com.liferay.asset.kernel.service.AssetCategoryLocalService;
import com.liferay.asset.kernel.service.AssetCategoryLocalServiceUtil;
import com.liferay.asset.kernel.service.AssetVocabularyLocalService;
import com.liferay.asset.kernel.service.AssetVocabularyLocalServiceUtil;
import com.liferay.counter.kernel.service.CounterLocalServiceUtil;
import com.liferay.portal.kernel.service.ClassNameLocalServiceUtil;
import com.liferay.portal.kernel.service.ServiceContext;
import com.liferay.portal.kernel.util.ArrayUtil;
import com.liferay.portal.kernel.util.GetterUtil;
import com.liferay.portal.kernel.util.ListUtil;
import com.liferay.portal.kernel.util.OrderByComparator;
import com.liferay.portal.kernel.util.StringUtil;
import com.liferay.portal.kernel.util.UnicodeProperties;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Locale;
import java.util.Map;

public class AssetStandIn {

	public static void start() {
		_categories.clear();
		_vocabularies.clear();

		Object asset = new AssetStandIn();

		AssetVocabularyLocalServiceUtil.setService(
			Proxies.service(AssetVocabularyLocalService.class, asset));
		AssetCategoryLocalServiceUtil.setService(
			Proxies.service(AssetCategoryLocalService.class, asset));
	}

	public AssetCategory addCategory(
		long userId, long groupId, String title, long vocabularyId,
		ServiceContext serviceContext) {

		AssetCategory assetCategory = Proxies.model(
			AssetCategory.class, Map.of("getTitle", args -> title),
			"categoryId", CounterLocalServiceUtil.increment(), "groupId",
			groupId, "vocabularyId", vocabularyId, "name", title, "createDate",
			new Date());

		_categories.add(assetCategory);

		return assetCategory;
	}

	/**
	 * A vocabulary's selected class name ids come from the selectedClassNameIds line of its
	 * settings ("classNameId:classTypePK,..."); without one it is for every class (id 0).
	 */
	public AssetVocabulary addVocabulary(
		long userId, long groupId, String title, Map<Locale, String> titleMap,
		Map<Locale, String> descriptionMap, String settings,
		ServiceContext serviceContext) {

		UnicodeProperties unicodeProperties = new UnicodeProperties(true);

		unicodeProperties.fastLoad(GetterUtil.getString(settings));

		List<Long> classNameIds = new ArrayList<>();

		for (String mapping :
				StringUtil.split(
					unicodeProperties.getProperty("selectedClassNameIds", "0"))) {

			classNameIds.add(GetterUtil.getLong(mapping.split(":")[0]));
		}

		AssetVocabulary assetVocabulary = Proxies.model(
			AssetVocabulary.class,
			Map.of(
				"getTitle", args -> title, "getSelectedClassNameIds",
				args -> ArrayUtil.toLongArray(classNameIds)),
			"vocabularyId", CounterLocalServiceUtil.increment(), "groupId",
			groupId, "name", title, "settings", settings);

		_vocabularies.add(assetVocabulary);

		return assetVocabulary;
	}

	public AssetCategory deleteCategory(long categoryId)
		throws NoSuchCategoryException {

		for (AssetCategory assetCategory : _categories) {
			if (assetCategory.getCategoryId() == categoryId) {
				_categories.remove(assetCategory);

				return assetCategory;
			}
		}

		throw new NoSuchCategoryException("No category " + categoryId);
	}

	/**
	 * The groups' vocabularies for the class or for every class.
	 */
	public List<AssetVocabulary> getGroupsVocabularies(
		long[] groupIds, String className) {

		long classNameId = ClassNameLocalServiceUtil.getClassNameId(className);

		return ListUtil.filter(
			_vocabularies,
			assetVocabulary ->
				ArrayUtil.contains(groupIds, assetVocabulary.getGroupId()) &&
				(ArrayUtil.contains(
					assetVocabulary.getSelectedClassNameIds(), classNameId) ||
				 ArrayUtil.contains(
					 assetVocabulary.getSelectedClassNameIds(), 0)));
	}

	public List<AssetVocabulary> getGroupVocabularies(
		long groupId, boolean addDefaultVocabulary) {

		return ListUtil.filter(
			_vocabularies,
			assetVocabulary -> assetVocabulary.getGroupId() == groupId);
	}

	public List<AssetCategory> getVocabularyCategories(
		long vocabularyId, int start, int end,
		OrderByComparator<AssetCategory> orderByComparator) {

		List<AssetCategory> assetCategories = ListUtil.filter(
			_categories,
			assetCategory -> assetCategory.getVocabularyId() == vocabularyId);

		if (orderByComparator != null) {
			assetCategories.sort(orderByComparator);
		}

		return ListUtil.subList(assetCategories, start, end);
	}

	public int getVocabularyCategoriesCount(long vocabularyId) {
		return getVocabularyCategories(vocabularyId, -1, -1, null).size();
	}

	private static final List<AssetCategory> _categories = new ArrayList<>();
	private static final List<AssetVocabulary> _vocabularies =
		new ArrayList<>();

}
