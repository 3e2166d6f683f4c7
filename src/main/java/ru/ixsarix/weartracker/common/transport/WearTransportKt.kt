package ru.ixsarix.weartracker.common.transport
