package com.torrazo.sopcmodel.beanelement;

import com.torrazo.entityinterfaces.IConnectionPoint;
import com.torrazo.entityinterfaces.IElementClass;
import com.torrazo.entityinterfaces.IModule;
import com.torrazo.librarianinterfaces.ECatalogCardTag;
import com.torrazo.librarianinterfaces.IVersion;

import java.io.File;
import java.util.Collection;
import java.util.Collections;

/**
 * The element class of one bean class, catalogued as a card whose object is itself.
 */
public class BeanElementClass<T extends BeanElement> implements IElementClass {
	private final Class<T> beanClass;

	private BeanElementClass(Class<T> beanClass) {
		this.beanClass = beanClass;
	}

	public static <T extends BeanElement> BeanElementClass<T> create(Class<T> beanClass) {
		return new BeanElementClass<T>(beanClass);
	}

	/**
	 * @return a new bean, made through its public no-arg constructor
	 */
	public T newInstance() {
		try {
			return beanClass.getDeclaredConstructor().newInstance();
		} catch (ReflectiveOperationException e) {
			throw new RuntimeException("cannot instantiate " + beanClass.getName(), e);
		}
	}

	/**
	 * @return the version a new instance of the bean states, or null
	 */
	@Override
	public IVersion getVersion() {
		return newInstance().getVersion();
	}

	@Override
	public String getName() {
		return beanClass.getSimpleName();
	}

	@Override
	public String getDisplayName() {
		return getName();
	}

	@Override
	public Class<?> getType() {
		return IElementClass.class;
	}

	/**
	 * @return IModule or IConnectionPoint when the bean class is one, else the bean class
	 */
	@Override
	public Class<?> getSubtype() {
		if (IModule.class.isAssignableFrom(beanClass)) {
			return IModule.class;
		}
		if (IConnectionPoint.class.isAssignableFrom(beanClass)) {
			return IConnectionPoint.class;
		}
		return beanClass;
	}

	@Override
	public String getDescription() {
		return "";
	}

	@Override
	public String getTag(ECatalogCardTag key) {
		return null;
	}

	@Override
	public Collection<String> getCategories() {
		return Collections.emptyList();
	}

	@Override
	public Collection<File> getSourceFiles() {
		return Collections.emptyList();
	}

	/**
	 * @return this element class, whatever kind is asked for
	 */
	@Override
	@SuppressWarnings("unchecked")
	public <K> K getObject(Class<K> kind) {
		return (K) this;
	}
}
