package com.lanlalix.reach.extension.core.database.models
