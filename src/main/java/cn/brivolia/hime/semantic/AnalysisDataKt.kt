package cn.brivolia.hime.semantic
