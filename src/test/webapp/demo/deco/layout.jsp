DECO ${layoutAttributes.title} ${layoutAttributes.color}
