package com.inet.pdfc.generator.resultfilter;

import com.inet.annotations.InternalApi;
import com.inet.pdfc.generator.filter.IFilterFactory;

/**
 * Interface with which the actual implementation of the filter factory is to
 * implement for the actual work in dealing with filters on compare results.
 *
 */
@InternalApi
public interface IResultFilterFactory extends IFilterFactory<IResultFilter>
{
}
