package ru.ixsarix.weartracker.common.band
