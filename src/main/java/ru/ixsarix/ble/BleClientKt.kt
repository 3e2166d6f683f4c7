package ru.ixsarix.ble
