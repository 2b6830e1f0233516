/*
 * Plain view model for the container, adding nothing to BaseViewModel.
 */
package com.minolio.ecommerce.ui.common.container

import com.minolio.ecommerce.ui.common.BaseViewModel

class ContainerViewModel : BaseViewModel()
