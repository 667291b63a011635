package com.torrazo.sopcmodel.util;

import com.torrazo.entityinterfaces.elementclassext.IElementClassDocumentationInfo.IDocumentUrl;
import com.torrazo.entityinterfaces.message.IMessageLogger;
import com.torrazo.librarianinterfaces.ECatalogCardTag;
import com.torrazo.librarianinterfaces.ICatalogCard;
import com.torrazo.librarianinterfaces.IVersion;
import com.torrazo.sopcmodel.extensions.ICatalogCard2;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * A catalog card filled in through its setters. Its object is the item set on it, or, when an
 * object getter is set, whatever that getter supplies. Two cards are equal only when they are the
 * same card.
 */
public class CatalogCard implements ICatalogCard2 {

	/**
	 * Supplies a card's object when it is first asked for, e.g. a card read from a cache.
	 */
	public interface IObjectGetter {
		public <T> T getObject(Class<T> kind, IMessageLogger logger);
	}

	private String name;
	private String displayName;
	private IVersion version;
	private String description;
	private Class<?> type;
	private Class<?> subtype;
	private Object item;
	private IObjectGetter objectGetter;
	private List<String> categories = new ArrayList<String>();
	private Map<ECatalogCardTag, String> tags = new HashMap<ECatalogCardTag, String>();
	private List<File> sourceFiles = new ArrayList<File>();
	private Map<String, String> tags2 = new LinkedHashMap<String, String>();
	private String filePath;
	private String factoryName;
	private List<IDocumentUrl> documentUrls = new ArrayList<IDocumentUrl>();

	protected CatalogCard() {
	}

	public static CatalogCard create() {
		return new CatalogCard();
	}

	/**
	 * @return a copy of every value of the card (with its ICatalogCard2 values when it is one),
	 *         whose object is asked of the given card
	 */
	public static CatalogCard create(final ICatalogCard card) {
		CatalogCard result = new CatalogCard();
		result.name = card.getName();
		result.displayName = card.getDisplayName();
		result.version = card.getVersion();
		result.description = card.getDescription();
		result.type = card.getType();
		result.subtype = card.getSubtype();
		for (ECatalogCardTag key : ECatalogCardTag.values()) {
			String value = card.getTag(key);
			if (value != null) {
				result.tags.put(key, value);
			}
		}
		// Cards from other implementations may answer null for their collections.
		if (card.getCategories() != null) {
			result.categories.addAll(card.getCategories());
		}
		if (card.getSourceFiles() != null) {
			result.sourceFiles.addAll(card.getSourceFiles());
		}
		if (card instanceof ICatalogCard2) {
			ICatalogCard2 card2 = (ICatalogCard2) card;
			result.filePath = card2.getCardFile();
			result.factoryName = card2.getFactoryName();
			if (card2.getTags2() != null) {
				for (String key : card2.getTags2()) {
					result.tags2.put(key, card2.getTag2(key));
				}
			}
			if (card2.getDocumentUrls() != null) {
				result.documentUrls.addAll(card2.getDocumentUrls());
			}
		}
		result.objectGetter = new IObjectGetter() {
			@Override
			public <T> T getObject(Class<T> kind, IMessageLogger logger) {
				return card.getObject(kind);
			}
		};
		return result;
	}

	@Override
	public String getName() {
		return name;
	}

	public void setName(String name) {
		this.name = name;
	}

	@Override
	public String getDisplayName() {
		return displayName;
	}

	public void setDisplayName(String displayName) {
		this.displayName = displayName;
	}

	@Override
	public IVersion getVersion() {
		return version;
	}

	public void setVersion(IVersion version) {
		this.version = version;
	}

	@Override
	public String getDescription() {
		return description;
	}

	public void setDescription(String description) {
		this.description = description;
	}

	@Override
	public Class<?> getType() {
		return type;
	}

	public void setType(Class<?> type) {
		this.type = type;
	}

	@Override
	public Class<?> getSubtype() {
		return subtype;
	}

	public void setSubtype(Class<?> subtype) {
		this.subtype = subtype;
	}

	public void setItem(Object item) {
		this.item = item;
	}

	public void setObjectGetter(IObjectGetter objectGetter) {
		this.objectGetter = objectGetter;
	}

	/**
	 * The class asked for is not checked: without an object getter the item is returned as it is.
	 */
	@Override
	@SuppressWarnings("unchecked")
	public <T> T getObject(Class<T> kind) {
		if (objectGetter != null) {
			return objectGetter.getObject(kind, null);
		}
		return (T) item;
	}

	@Override
	public Collection<String> getCategories() {
		return categories;
	}

	public void setCategories(String[] categories) {
		this.categories = new ArrayList<String>(Arrays.asList(categories));
	}

	@Override
	public String getTag(ECatalogCardTag key) {
		return tags.get(key);
	}

	/**
	 * @param tags the fixed tags, or null for none
	 */
	public void setTags(Map<ECatalogCardTag, String> tags) {
		this.tags = new HashMap<ECatalogCardTag, String>();
		if (tags != null) {
			this.tags.putAll(tags);
		}
	}

	@Override
	public Collection<File> getSourceFiles() {
		return sourceFiles;
	}

	/**
	 * @param sourceFiles paths of the files the card was made from, or null for none
	 */
	public void setSourceFiles(List<String> sourceFiles) {
		this.sourceFiles = new ArrayList<File>();
		if (sourceFiles != null) {
			for (String path : sourceFiles) {
				this.sourceFiles.add(new File(path));
			}
		}
	}

	@Override
	public List<String> getTags2() {
		return new ArrayList<String>(tags2.keySet());
	}

	@Override
	public String getTag2(String key) {
		return tags2.get(key);
	}

	/**
	 * @param tags2 free-form tags, kept in the map's order
	 */
	public void setTags2(Map<String, String> tags2) {
		this.tags2 = new LinkedHashMap<String, String>(tags2);
	}

	@Override
	public String getCardFile() {
		return filePath;
	}

	public void setFilePath(String filePath) {
		this.filePath = filePath;
	}

	@Override
	public String getFactoryName() {
		return factoryName;
	}

	public void setFactoryName(String factoryName) {
		this.factoryName = factoryName;
	}

	@Override
	public List<IDocumentUrl> getDocumentUrls() {
		return documentUrls;
	}

	public void addDocumentUrl(String title, IDocumentUrl.EDocType type, String url) {
		documentUrls.add(new DocumentUrl(title, type, url));
	}

	@Override
	public String toString() {
		String typeName = (type != null) ? type.getSimpleName() : null;
		return "CatalogCard " + name + " (" + typeName + ") " + filePath;
	}

	/**
	 * One document of a card, as added by addDocumentUrl.
	 */
	private static class DocumentUrl implements IDocumentUrl {
		private final String title;
		private final EDocType type;
		private final String url;

		DocumentUrl(String title, EDocType type, String url) {
			this.title = title;
			this.type = type;
			this.url = url;
		}

		@Override
		public String getTitle() {
			return title;
		}

		@Override
		public EDocType getType() {
			return type;
		}

		@Override
		public String getUrl() {
			return url;
		}
	}
}
