/*
 * A provider interface that adds no methods to ARouter's IProvider.
 */
package service

import com.alibaba.android.arouter.facade.template.IProvider

interface IQueryBalanceService : IProvider
